package com.draravik.signage

import java.net.Inet4Address

// Predicate that keeps only IPv4 addresses.
object Ipv4Filter : (Any?) -> Boolean {
    /**
     * Null and any non-Inet4Address value, IPv6 included, return false.
     */
    override fun invoke(address: Any?): Boolean = address is Inet4Address
}
