/*
 * Orders AppInfo items by label with nulls first; other types fail the cast.
 */
package com.drareren.screenrecorder.taskgamelauncher

class AppLabelComparator<T : Any> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as AppInfo).label, (o2 as AppInfo).label)
    }


}
