package com.wellaren.view.observablescrollview;

/**
 * Direction of a finished touch scroll: UP when the finger moved up (the content moves on to
 * later rows), DOWN when it moved down.
 */
public enum ScrollState {
	STOP, UP, DOWN
}
