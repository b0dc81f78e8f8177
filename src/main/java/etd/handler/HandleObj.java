/*
 * Mutable bean holding a name and the soglas and brak flags; both flags default to false, and no
 * setter validates its value.
 */
package etd.handler;

public class HandleObj {
    private String name;
    private  boolean soglas;
    private  boolean brak;

    public HandleObj() {
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSoglas() {
        return soglas;
    }

    public void setSoglas(boolean soglas) {
        this.soglas = soglas;
    }

    public boolean isBrak() {
        return brak;
    }

    public void setBrak(boolean brak) {
        this.brak = brak;
    }
}
