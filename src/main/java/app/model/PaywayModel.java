package app.model;

/**
 * A payment method from /trade/productList.
 */
public final class PaywayModel {
    public int id;
    public String name;
    public String iconUrl;
}
