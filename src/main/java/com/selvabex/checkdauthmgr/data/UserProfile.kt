/*
 * Holds a user's profile fields, all nullable, including opt-ins and a favourites array of string
 * maps. A data class compares array properties by reference, so equals and hashCode are written by
 * hand. This makes favourites count by content, and equal profiles hash alike.
 */
package com.selvabex.checkdauthmgr.data

data class UserProfile (
    val firstname: String?,
    val lastname: String?,
    val email: String?,
    val dob: String?,
    val country: String?,
    val brand: String?,
    val optins: OptInsObject?,
    val favourites: Array<Map<String, String>>?
) {
    // Favourites are compared by content rather than by array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Data classes cannot be open, so only another UserProfile gets past this check.
        if (javaClass != other?.javaClass) return false

        other as UserProfile

        if (firstname != other.firstname) return false
        if (lastname != other.lastname) return false
        if (email != other.email) return false
        if (dob != other.dob) return false
        if (country != other.country) return false
        if (brand != other.brand) return false
        if (optins != other.optins) return false
        // Two null arrays match, and a null array never matches a non-null one; otherwise each
        // pair of maps is compared with Map equality.
        if (favourites != null) {
            if (other.favourites == null) return false
            if (!favourites.contentEquals(other.favourites)) return false
        } else if (other.favourites != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = firstname?.hashCode() ?: 0
        result = 31 * result + (lastname?.hashCode() ?: 0)
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + (dob?.hashCode() ?: 0)
        result = 31 * result + (country?.hashCode() ?: 0)
        result = 31 * result + (brand?.hashCode() ?: 0)
        result = 31 * result + (optins?.hashCode() ?: 0)
        result = 31 * result + (favourites?.contentHashCode() ?: 0)
        return result
    }
}
