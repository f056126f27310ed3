/*
 * Holds an array of Record parts with a short count.
 */
package com.SybeNex.ui;

final class PartGroup 
{
	Record []parts;
	short count;
}
