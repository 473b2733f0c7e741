/*
 * Orders strings by length, longest first; equal lengths compare as equal.
 */
package space.bradevex.companion.home

class FitNameComparator : Comparator<String> {
    override fun compare(a: String, b: String) = b.length.compareTo(a.length)
}
