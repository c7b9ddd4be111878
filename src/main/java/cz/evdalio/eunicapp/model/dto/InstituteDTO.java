/*
 * Plain mutable holder for one institute's data, with a setter for every field and a getter for
 * each except location. Setters store what they are given unchecked, so null or empty strings pass
 * straight through to the screens. InfoActivity reads the initials, name, description, first
 * colour and address parts, then hands the whole object to the map screen as the
 * "institute_map_extra" extra. The fields run in the same order as
 * InstituteContentProvider.COLUMNS.
 */
package cz.evdalio.eunicapp.model.dto;

import java.io.Serializable;

/**
 * One institute as the server, the converters and the screens pass it around. It is sent between
 * activities as a Serializable intent extra. Equality is identity, so indexOf finds the same
 * instance only.
 */
public class InstituteDTO implements Serializable {

    /**
     * Kept fixed so that an instance serialized into an intent is read back against a matching
     * class; an incompatible change makes deserialization fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String initials;
    private String email;
    private String picture;
    private String fbLink;
    private String fbId;
    private String cover;
    /**
     * Colours are the server's text, e.g. "#133d8d", or empty when the institute has none.
     */
    private String colorOne;
    private String colorTwo;
    /**
     * Only written, and always with an empty string.
     */
    private String location;
    /**
     * InfoActivity joins street, zip and cityName into a two-line address: street on the first
     * line, then zip, a space and the city name on the second.
     */
    private String street;
    private long cityId;
    private String zip;
    private String phone;
    private String description;
    private String website;
    /**
     * Both coordinates stay 0.0 until set, and no separate flag tells an unset position apart from
     * a real one.
     */
    private double latitude;
    private double longitude;
    private String cityName;

    /**
     * Every string starts null and every number zero until the setters fill them.
     */
    public InstituteDTO() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getFbLink() {
        return fbLink;
    }

    public void setFbLink(String fbLink) {
        this.fbLink = fbLink;
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getColorOne() {
        // The result goes straight into Color.parseColor in InfoActivity, which catches
        // IllegalArgumentException and StringIndexOutOfBoundsException for empty or unreadable
        // text.
        return colorOne;
    }

    public void setColorOne(String colorOne) {
        this.colorOne = colorOne;
    }

    public String getColorTwo() {
        return colorTwo;
    }

    public void setColorTwo(String colorTwo) {
        this.colorTwo = colorTwo;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public long getCityId() {
        return cityId;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }
}
