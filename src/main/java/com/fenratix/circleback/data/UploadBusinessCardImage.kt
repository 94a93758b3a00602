package com.fenratix.circleback.data

import android.os.Handler

import com.fenratix.circleback.request.CBContactsRequests

import java.io.File

/**
 * Upload business card image.
 */
fun uploadBusinessCardImage(file: File) = CBContactsRequests.uploadImage(
    file, "BusinessCard", {
    // After a successful upload, refresh business card images one second later; failures are
    // ignored.
    Handler().postDelayed({
        CBContactsRequests.getImages("BusinessCard", null, null)
    }, 1000)
}, {})
