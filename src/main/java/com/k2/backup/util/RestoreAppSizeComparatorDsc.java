package com.k2.backup.util;

import com.k2.backup.ObjectModels.RestoreAppModel;

import java.util.Comparator;

public class RestoreAppSizeComparatorDsc implements Comparator<RestoreAppModel> {

    @Override
    public int compare(RestoreAppModel card1, RestoreAppModel card2) {
        Float change1 = (float) card1.getSize();
        Float change2 = (float) card2.getSize();

        return change2.compareTo(change1);
    }

}
