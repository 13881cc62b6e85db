/*
 * Stand-in for AChartEngine's MultipleCategorySeries: the data of a doughnut chart, one category (one
 * ring) per add, each with a title and a value per segment.
 */
package org.achartengine.model;

import java.util.ArrayList;

public class MultipleCategorySeries {

	private final String title;
	private final ArrayList<String> categories = new ArrayList<String>();
	private final ArrayList<String[]> titles = new ArrayList<String[]>();
	private final ArrayList<double[]> values = new ArrayList<double[]>();

	public MultipleCategorySeries(String title) {
		this.title = title;
	}

	/** Adds a category named after its number, e.g. "2" for the second one. */
	public void add(String[] titles, double[] values) {
		add(String.valueOf(categories.size() + 1), titles, values);
	}

	public void add(String category, String[] titles, double[] values) {
		categories.add(category);
		this.titles.add(titles);
		this.values.add(values);
	}

	public void remove(int index) {
		categories.remove(index);
		titles.remove(index);
		values.remove(index);
	}

	public int getCategoriesCount() {
		return categories.size();
	}

	public String[] getTitles(int index) {
		return titles.get(index);
	}

	public double[] getValues(int index) {
		return values.get(index);
	}
}
