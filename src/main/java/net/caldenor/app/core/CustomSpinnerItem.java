/*
 * Pairs an id string with a display name and shows only the name when the item is converted to
 * text.
 */
package net.caldenor.app.core;

public class CustomSpinnerItem {
    private String _id;
    private String _name;

    public CustomSpinnerItem(String id, String name){
        _id = id;
        _name = name;
    }

    public String get_id() {
        return _id;
    }
    public void set_id(String _id) {
        this._id = _id;
    }
    public String get_name() {
        return _name;
    }
    public void set_name(String _name) {
        this._name = _name;
    }

    /**
     * Any view that renders items through toString shows only the name.
     */
    @Override
    public String toString(){
        return this._name;
    }
}
