package com.wellaren.model;

/** One labelled value of a statistics card. */
public class StatisticsItem {
	public String label;
	public String value;
}
