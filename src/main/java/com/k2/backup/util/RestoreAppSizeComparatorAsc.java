/*
 * Orders restore app models by backup size, smallest first, comparing the sizes converted to
 * float.
 */
package com.k2.backup.util;

import com.k2.backup.ObjectModels.RestoreAppModel;

import java.util.Comparator;

public class RestoreAppSizeComparatorAsc implements Comparator<RestoreAppModel> {

    @Override
    public int compare(RestoreAppModel app1, RestoreAppModel app2) {
        Float size1 = (float) app1.getSize();
        Float size2 = (float) app2.getSize();

        return size1.compareTo(size2);
    }

}
