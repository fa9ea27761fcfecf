/*
 * Request kinds with their numeric codes, which fall below 100 or in ranges starting at 100, 200
 * and 300; from maps a code back to its constant.
 */
package net.jalrotro.enums;

public enum ReqType{
    TRAILING_DIV(0), EOD(1), RATE(2), EOD_CTA(3), EOD_UTP(4), EOD_OPRA(5), EOD_OTC(6), EOD_OTCBB(7), EOD_TD(8), DEFAULT(100),
    QUOTE(101), VOLUME(102), OPEN_INTEREST(103), OHLC(104), OHLC_QUOTE(105), PRICE(106), FUNDAMENTAL(107), DIVIDEND(108),
    TRADE(201), IMPLIED_VOLATILITY(202), GREEKS(203), LIQUIDITY(204), LIQUIDITY_PLUS(205), IMPLIED_VOLATILITY_VERBOSE(206), TRADE_QUOTE(207),
    EOD_QUOTE_GREEKS(208), EOD_TRADE_GREEKS(209), SPLIT(210), EOD_GREEKS(211), SYMBOL_HISTORY(212),
    TRADE_GREEKS(301), GREEKS_SECOND_ORDER(302), GREEKS_THIRD_ORDER(303), ALT_CALCS(304),
    TRADE_GREEKS_SECOND_ORDER(305), TRADE_GREEKS_THIRD_ORDER(306), ALL_GREEKS(307), ALL_TRADE_GREEKS(308);

    private final int code;

    ReqType(int i){
        this.code = i;
    }
    
    /**
     * Linear scan; an unknown code returns null, so callers must check the result before use.
     */
    public static ReqType from(int code){
    	for(ReqType d : values()){
    		if(d.code == code){
    			return d;
    		}
    	}
    	return null;
    }

    public int code(){
        return code;
    }

}
