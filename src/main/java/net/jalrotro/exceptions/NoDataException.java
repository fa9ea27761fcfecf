/*
 * Checked exception with an optional message; callers must declare or catch it.
 */
package net.jalrotro.exceptions;

public class NoDataException extends Exception{

    public NoDataException(String s){
        super(s);
    }

    public NoDataException(){
        super();
    }

}
