/*
 * Callback told which bank card position the user asked to delete.
 */
package com.midario.zztong.hp.adapter;

public interface OnBankCardDeleteListener {
	public void onItemDelete(int position);
}
