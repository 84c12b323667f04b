/*
 * Callback that receives a chosen date together with two flags that the week row sets on each
 * call.
 */
package com.obnefen.milktime.k;

import org.joda.time.LocalDateTime;

public interface DateSelectionListener {

    void onDateSelected(LocalDateTime date, boolean changePager, boolean refreshList);

}
