/*
 * Declares an empty public class with no fields or methods.
 */
package cc.pelvavio.lovemaker.main;

public class StudioFragmentOld {}
