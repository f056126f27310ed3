package com.SybeNex.ui;

final class SystemMenu {
}
