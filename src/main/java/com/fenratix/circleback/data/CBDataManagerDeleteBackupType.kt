/*
 * Subclassing Gson's TypeToken keeps the type Set<CBBackup.Backup> readable at runtime despite
 * erasure.
 */
package com.fenratix.circleback.data

import com.fenratix.circleback.util.CBBackup
import com.google.gson.reflect.TypeToken

class CBDataManagerDeleteBackupType
    : TypeToken<Set<CBBackup.Backup>>()
