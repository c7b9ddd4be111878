/*
 * Five constants, from TODAY to ALL, with no fields or methods.
 */
package cz.evdalio.eunicapp.constants;

public enum EventFilterEnum {
    TODAY, TOMORROW, WEEK, WEEKEND, ALL
}
