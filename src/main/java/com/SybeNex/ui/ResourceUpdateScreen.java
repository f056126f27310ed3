package com.SybeNex.ui;

final class ResourceUpdateScreen {
}
