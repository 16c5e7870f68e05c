package es.zenravia.mokmok.model;

/**
 * A place found for a postal code (geonames postalCodeLookup). MapperManager.getJSONLocalities
 * fills it; country holds the country code until RESTManager replaces it with the country name.
 */
public class MMLocality {

    private String adminName1;
    private String adminName2;
    private String placeName;
    private String postalCode;
    private String country;
    private String countryCode;

    public void setAdminName1(String adminName1) {
        this.adminName1 = adminName1;
    }

    public void setAdminName2(String adminName2) {
        this.adminName2 = adminName2;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * The choice-dialog text: place, then its province, region and country, leaving out empty
     * parts and a region equal to the province. For example "Alcalá de Henares (Madrid,
     * Comunidad de Madrid, España)".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        append(sb, adminName2);
        if (adminName1 != null && !adminName1.equals(adminName2))
            append(sb, adminName1);
        append(sb, country);
        return sb.length() == 0 ? placeName : placeName + " (" + sb + ")";
    }

    private static void append(StringBuilder sb, String part) {
        if (part != null && !part.isEmpty()) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(part);
        }
    }
}
