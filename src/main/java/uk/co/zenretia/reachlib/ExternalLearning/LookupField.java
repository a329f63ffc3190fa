/*
 * A selectable id-and-name option whose toString yields its name, so it can be shown directly in
 * lists.
 */
package uk.co.zenretia.reachlib.ExternalLearning;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class LookupField implements Serializable {

    @Key
    public String id;
    @Key
    public String name;
    @Key
    public Integer index;


    @Override
    public String toString() {
        return name;
    }

    /**
     * Gives a placeholder with an empty id and name and an index of 0.
     */
    public static LookupField emptyLookupField() {

        LookupField emptyField = new LookupField();

        emptyField.id = "";
        emptyField.name = "";
        emptyField.index = 0;

        return emptyField;

    }

}
