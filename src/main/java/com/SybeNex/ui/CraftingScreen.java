package com.SybeNex.ui;

final class CraftingScreen {
}
