/*
 * Holds one job entry's title, department and company as plain strings.
 */
package com.fenratix.circleback.nabUpload

class Job {
    var title = ""
    var department = ""
    var company = ""
}
