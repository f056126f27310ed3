package com.SybeNex.ui;

/**
 * Shop goods record: field-only holder with no methods and no initialization logic.
 */
final class Metrics {
	byte quality;
	short iconId;
	short count;
	short level;
	int goodsId;
	int price;
	int remainTime;
	String name;
}
