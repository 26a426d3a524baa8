/*
 * Has only the implicit no-argument constructor, so each of the four fields stays null until its
 * setter runs. The price is kept as text rather than as a number.
 */
package ug.code.cashlessapp.model;

/**
 * An internet bundle as the bills API lists it.
 */
public class Internet {

    private String id;
    private String label;
    private String description;
    private String price;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
