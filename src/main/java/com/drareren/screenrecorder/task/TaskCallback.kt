/*
 * Callback interface with one method, execute, that runs a task.
 */
package com.drareren.screenrecorder.task

interface TaskCallback {

    fun execute()

}
