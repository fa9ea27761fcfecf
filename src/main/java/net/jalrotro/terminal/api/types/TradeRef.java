/*
 * Exposes the int array of a Tick as named trade fields, and read points the same instance at
 * another tick's array so it can be reused across ticks.
 */
package net.jalrotro.terminal.api.types;

import net.jalrotro.Tick;

public class TradeRef {

    private int[] alloc;

    public TradeRef (Tick t){
        alloc = t.data();
    }

    public void read(Tick t){ alloc = t.data(); }

    public int getMsOfDay(){
        return alloc[0];
    }

    public int getSeq(){
        return alloc[1];
    }

    public int getSize(){
        return alloc[2];
    }

    public int getCondition(){
        return alloc[3];
    }

    public int getPrice(){
        return alloc[4];
    }

    /**
     * The price type is in slot 6 and the exchange is in slot 5, so the getters are not in slot
     * order.
     */
    public int getPriceType(){
        return alloc[6];
    }

    public int getExchange(){ return alloc[5]; }

    public int getDate(){
        return alloc[7];
    }
}
