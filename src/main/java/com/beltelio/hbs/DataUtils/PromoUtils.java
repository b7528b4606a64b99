package com.beltelio.hbs.DataUtils;

/**
 * Holds one promotion. Promo_Image is the full image URL. Every field stays null until set.
 */
public class PromoUtils {

    private String Title, Description, Promo_Image;

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getPromo_Image() {
        return Promo_Image;
    }

    public void setPromo_Image(String promo_Image) {
        Promo_Image = promo_Image;
    }

}
