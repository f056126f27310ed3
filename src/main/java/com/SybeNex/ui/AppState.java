package com.SybeNex.ui;

final class AppState {
}
