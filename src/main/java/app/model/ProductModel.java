package app.model;

/**
 * A membership product from /trade/productList. Prices are in hundredths of a yuan; expireTime is
 * a time in seconds, 0 or less for none.
 */
public final class ProductModel {
    public int id;
    public String name;
    public int price;
    public int originPrice;
    public long expireTime;
    public String note;
}
