/*
 * Provides a command-line entry point whose main method ignores its arguments and returns at once.
 */
package org.ixvivik.exehda.services.cib;

public class CibInstaller
{
     public static void main(String[] args)
     {
     }
}
