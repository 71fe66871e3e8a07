/*
 * Text cell that always reports the fixed token %npages; as its text, whatever text its parent
 * would hold.
 */
package com.calravio.bml;

/**
 * Cell with the total number of pages.
 *
 */
public class NPagesTextCellLayout extends TextCellLayout {

   public NPagesTextCellLayout(int col, int width, String align, boolean a_addAnotherCellForTheMinusSign) {
      super(col, width, align, a_addAnotherCellForTheMinusSign);
   }

   @Override
   public String getText() {
      return "%npages;";
   }
}
