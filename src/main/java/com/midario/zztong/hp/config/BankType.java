package com.midario.zztong.hp.config;

import com.midario.zztong.cmbc.R;

/**
 * The banks a card can be registered or added with: the bank code, its name, its logo and the
 * card-number prefixes (BINs) that tell its cards apart.
 */
public enum BankType {
	ICBC("ICBC", R.string.bank_icbc, R.drawable.bank_icbc, R.array.bins_icbc),
	ABC("ABC", R.string.bank_abc, R.drawable.bank_abc, R.array.bins_abc),
	BOC("BOC", R.string.bank_boc, R.drawable.bank_boc, R.array.bins_boc),
	CCB("CCB", R.string.bank_ccb, R.drawable.bank_ccb, R.array.bins_ccb),
	CMB("CMB", R.string.bank_cmb, R.drawable.bank_cmb, R.array.bins_cmb),
	CMBC("CMBC", R.string.bank_cmbc, R.drawable.bank_cmbc, R.array.bins_cmbc);

	public final String code;
	public final int nameRes;
	public final int logoRes;
	public final int binArrayRes;

	BankType(String code, int nameRes, int logoRes, int binArrayRes) {
		this.code = code;
		this.nameRes = nameRes;
		this.logoRes = logoRes;
		this.binArrayRes = binArrayRes;
	}
}
