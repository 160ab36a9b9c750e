/*
 * Mutable holder of password fields, name, directory and two flags; toString joins directory, name
 * and password with commas.
 */
package com;

public class LoginData {

    public String passwd = null;
    public String nPasswd = null;
    public String name = null;
    public String directory = null;
    public boolean createNewDb = false;
    public boolean abortLogin = false;
    
    @Override
    public String toString() {
        return directory + "," + name + "," + passwd;
    }
}
