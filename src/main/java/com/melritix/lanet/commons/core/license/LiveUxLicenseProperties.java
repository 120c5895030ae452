package com.melritix.lanet.commons.core.license;

import java.io.Serializable;

/**
 * Generic interface for a UX license that defines all the required methods.
 * <p>
 * The UX license defines the limits of the UX product (see {@link LiveUxLicenseFeatures}) together with
 * its start, expiration and warning dates. It is separate from the product's {@code LicenseFeatures}.
 */
public interface LiveUxLicenseProperties extends Serializable {
   /**
    * Determines if this UX license is considered to be supported by this build of the product or not.
    *
    * @return {@code true} if this license is supported; {@code false} otherwise
    */
   boolean isSupported();

   /**
    * Obtains the license number for this UX license.
    *
    * @return the license number of this UX license
    */
   String getLicenseNumber();

   /**
    * Determines if this UX license is a trial license or not.
    *
    * @return <code>true</code> if this UX license is a trial license
    */
   boolean isTrial();

   /**
    * Determines if this UX license has a start date as part of its contract.
    *
    * @return <code>true</code> for this UX if the license contains a start date; <code>false</code>
    *       otherwise.
    * @see #getStartDate()
    * @see #hasExpirationDate()
    */
   boolean hasStartDate();

   /**
    * Obtains the start date for this UX license. It is possible that a UX license doesn't have
    * a start date, in which case the {@link #hasStartDate()} method should be directly
    * checked before calling this method.
    *
    * @return the start date of this UX license or <code>null</code> if this license does
    *       not have a start date
    * @see #hasStartDate()
    */
   Long getStartDate();

   /**
    * Determines if this UX license has an expiration date as part of its contract.
    *
    * @return <code>true</code> for this UX if the expiration date is known; <code>false</code>
    *       otherwise.
    * @see #getExpirationDate()
    * @see #getActualExpirationDate()
    * @see #hasActualExpirationDate()
    * @see #hasStartDate()
    */
   boolean hasExpirationDate();

   /**
    * Obtains the UX expiration date for this UX license. In order to check if the UX has an
    * expiration date or not, the {@link #hasExpirationDate()} method should be used.
    *
    * @return the expiration date of this UX license or <code>null</code> if this license does not
    *       expire
    * @see #hasExpirationDate()
    * @see #getActualExpirationDate()
    * @see #hasActualExpirationDate()
    * @see #getStartDate()
    */
   Long getExpirationDate();

   /**
    * Determines if this UX license has the actual expiration date set.
    *
    * @return <code>true</code> if the actual expiration date is known for this UX license; <code>false</code>
    *       otherwise (where {@link #getActualExpirationDate()} will return <code>null</code>)
    * @see #getActualExpirationDate()
    * @see #getExpirationDate()
    * @see #hasExpirationDate()
    */
   boolean hasActualExpirationDate();

   /**
    * Obtains the actual expiration date for this UX license. In order to check if the UX has an
    * actual expiration date or not, the {@link #hasActualExpirationDate()} method should be used.
    *
    * @return the actual expiration date of this UX license or <code>null</code> if the actual expiration
    *       date is not known
    * @see #hasActualExpirationDate()
    * @see #getExpirationDate()
    * @see #hasExpirationDate()
    */
   Long getActualExpirationDate();

   /**
    * Determines if this UX license defines the number of days prior to expiration to provide
    * a warning that the UX is going to expire soon.
    *
    * @return <code>true</code> if this UX license expiration warning days is known; <code>false</code>
    *       otherwise
    * @see #getExpirationWarningDays()
    */
   boolean hasExpirationWarningDays();

   /**
    * Obtains the number of days prior to the expiration date that a warning should be given
    * to the user of the UX that it is about to expire.
    * <p>
    * This value may be <code>null</code> if the number of warning days is not set in the UX license;
    * in order to make this check, it is best to directly use the {@link #hasExpirationWarningDays()}
    * method.
    *
    * @return the number of days prior to expiration to begin to provide warnings to the UX user about
    *       the impending expiration of the UX
    * @see #hasExpirationWarningDays()
    */
   Integer getExpirationWarningDays();

   /**
    * Determines if this UX license contains any features at all.
    *
    * @return <code>true</code> if this license contains any features; <code>false</code>
    *       if the {@link #getFeatures()} method will return an empty features
    */
   boolean hasFeatures();

   /**
    * Obtains the UX features of this UX license.
    *
    * @return the license UX feature of this UX license
    * @see #hasFeatures()
    */
   LiveUxLicenseFeatures getFeatures();

   /**
    * Determines if this license properties is equal to the other UX license properties except for the field
    * {@code actualExpirationDate}. Even if the value of {@code actualExpirationDate} is disregarded,
    * whether it is present or not must nevertheless be considered.
    *
    * @param other
    *       the other object to check with
    * @return {@code true} if the rest of the object's fields are the same as in this object and
    *       other object, including the presence of the field {@code actualExpirationDate}
    */
   boolean equalsIgnoreActualExpirationDate(Object other);
}
