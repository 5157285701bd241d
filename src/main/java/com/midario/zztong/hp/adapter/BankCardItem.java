/*
 * One bank card row: its logo resource, its card number and a selected flag that BankCardAdapter
 * sets from edit mode and reads to choose the row's look.
 */
package com.midario.zztong.hp.adapter;

class BankCardItem {

	private int bankImageRes;
	private String cardNumber;
	private boolean selected;
	public BankCardItem(int bankImage, String cardNumber){
		this.bankImageRes = bankImage;
		this.cardNumber = cardNumber;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public int getBankImageRes(){
		return this.bankImageRes;
	}

	public boolean isSelected(){
		return this.selected;
	}

}
