package com.k2.backup.util;

import com.k2.backup.ObjectModels.RestoreDirModel;

import java.util.Comparator;

public class RestoreDirSizeComparatorDsc implements Comparator<RestoreDirModel> {

    @Override
    public int compare(RestoreDirModel card1, RestoreDirModel card2) {
        Float change1 = (float) card1.getDIR_SIZE();
        Float change2 = (float) card2.getDIR_SIZE();

        return change2.compareTo(change1);
    }

}
