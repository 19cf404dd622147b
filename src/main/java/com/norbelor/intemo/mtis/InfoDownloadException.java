/*
 * Checked exception type with no fields or messages of its own.
 */
package com.norbelor.intemo.mtis;

public class InfoDownloadException extends Exception{

}
