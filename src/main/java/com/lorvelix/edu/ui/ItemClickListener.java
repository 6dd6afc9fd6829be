/*
 * Callback that receives a clicked item's position together with its typed data.
 */
package com.lorvelix.edu.ui;

/**
 * description: ItemClick回调
 */
public interface ItemClickListener<T> {
    public void onItemClick(int position, T itemData);
}
