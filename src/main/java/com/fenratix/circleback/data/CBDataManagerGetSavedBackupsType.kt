/*
 * Gson TypeToken capturing Set<CBBackup.Backup>, element type included, despite erasure.
 */
package com.fenratix.circleback.data

import com.fenratix.circleback.util.CBBackup
import com.google.gson.reflect.TypeToken

class CBDataManagerGetSavedBackupsType
    : TypeToken<Set<CBBackup.Backup>>()
