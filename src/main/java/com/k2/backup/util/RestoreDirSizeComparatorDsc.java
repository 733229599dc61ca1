/*
 * Orders restore folders by size, largest first, by comparing the second folder's float size
 * against the first's.
 */
package com.k2.backup.util;

import com.k2.backup.ObjectModels.RestoreDirModel;

import java.util.Comparator;

public class RestoreDirSizeComparatorDsc implements Comparator<RestoreDirModel> {

    @Override
    public int compare(RestoreDirModel dir1, RestoreDirModel dir2) {
        Float size1 = (float) dir1.getDIR_SIZE();
        Float size2 = (float) dir2.getDIR_SIZE();

        return size2.compareTo(size1);
    }

}
