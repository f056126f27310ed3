package com.SybeNex.ui;

public abstract class TextField extends Element2 {
}
