package cz.evdalio.eunicapp.model.dto;

import java.io.Serializable;

/**
 * One event as the server, the converters and the screens pass it around. It is sent between
 * activities as a Serializable intent extra. Equality is identity, so list lookups find the same
 * instance only.
 */
public class EventDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long instituteId;
    private String name;
    /**
     * Start and end are kept as the server's text and parsed by the screens that show them.
     */
    private String startTime;
    private String endTime;
    private String timezone;
    private String location;
    private String fbId;
    private String cover;
    private String description;
    private String city;
    private String country;
    private double latitude;
    private double longitude;
    private String street;
    private String zip;
    /**
     * Only written; the stored row's favorite column is what the app reads back.
     */
    private boolean favorite;

    public EventDTO() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getInstituteId() {
        return instituteId;
    }

    public void setInstituteId(long instituteId) {
        this.instituteId = instituteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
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

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
