package com.fenratix.circleback.data

import com.fenratix.circleback.util.CBBackup
import com.google.gson.reflect.TypeToken

/**
 * Gson type token so JSON deserializes into a set of backups.
 */
class BackupSetType : TypeToken<Set<CBBackup.Backup>>()
