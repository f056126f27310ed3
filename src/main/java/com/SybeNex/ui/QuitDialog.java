package com.SybeNex.ui;

final class QuitDialog {
}
