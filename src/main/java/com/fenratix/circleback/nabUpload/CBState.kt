/*
 * Four named states for the NAB flow, with no behaviour attached.
 */
package com.fenratix.circleback.nabUpload

enum class CBState(){
    NAB_GET_USER_ID,
    NAB_USER_ID_SUCCESS,
    NAB_PARSE_SUCCESS,
    NAB_UPLOAD_SUCCESS
}
