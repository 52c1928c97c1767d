/*
 * Defines an empty class with no fields or methods.
 */
package cc.pelvavio.lovemaker.net.service;

public class Modal {
}
