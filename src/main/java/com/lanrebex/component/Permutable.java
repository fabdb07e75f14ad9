/*
 * Contract for form components whose state can be stepped through a counted number of variants.
 */
package com.lanrebex.component;

interface Permutable {
  public int getPermutationsCount(Object[] values);
  
  public void permute(Object[] values);
}
