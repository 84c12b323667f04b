/*
 * Bundles an index, a label text and an image resource id as public fields.
 */
package com.obnefen.milktime.model;

public class BindData
{
	public int index;
	public String text;
	public int imageResourceId;
	public BindData(int index, String text, int imageResourceId)
	{
		this.index = index;
		this.text = text;
		this.imageResourceId = imageResourceId;
	}
}
