/*
 * Abstract base type with no members, fields or behavior of its own.
 */
package fr.lanrero.lanrero.managers;

public abstract class AbstractManager {

}
