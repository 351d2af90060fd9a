// Stand-in for the platform's TX: a transaction over the in-memory store; the outermost one rolls the store back when marked.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return TXHandle.begin();
    }
}
