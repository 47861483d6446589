/*
 * Declares an empty final class with no fields or methods.
 */
package com.zenvaria.fairy.ui.dialog;

public final class EmptyDialogHolder {
}
