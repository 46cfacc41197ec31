/*
 * Callback type that receives the Dialog_Box instance when clicked.
 */
package com.my.fastervpn.Dialog;

public interface Dialog_Box_Interface {
    void onClick(Dialog_Box dialog);
}
