// Stand-in for the platform's LocaleString: a text, in one language here.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
