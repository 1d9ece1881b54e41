/*
 * Checked exception declared by the lhBaseDll conversion calls; callers here catch and log it.
 */
package com.velrorel;

public class DataTranslateException extends Exception {

    private static final long serialVersionUID = -1549549583129122004L;

}
