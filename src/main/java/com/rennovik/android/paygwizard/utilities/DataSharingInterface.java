package com.rennovik.android.paygwizard.utilities;

import android.os.Bundle;

//Used to share data held in a Bundle
public interface DataSharingInterface
{
    /**
     * Stores the given Bundle for getData to return.
     */
    void setData(Bundle bundle);
    Bundle getData();
}
