Bricks hang from the top of the screen. Your paddle runs along the bottom.

Move the paddle with left and right (or 4 and 6). It wraps around at the edges.

Press fire (or 5) to pick up the lowest brick of the column above the paddle, together with the bricks of the same colour right above it.

Press fire again to throw the bricks you hold back up, into the column you are under.

Four or more joined bricks of one colour are cleared. The bigger the group, the more each brick is worth.

The white-marked special brick clears its whole column when thrown.

When the bricks move up and make new groups, a chain pays a bonus and takes rows off the top.

A new row drops from the top at regular times, faster with every row. A brick in the last row when a row is due ends the game.

Clear the number of bricks shown in the panel to finish the level. Every second level unlocks a picture to view in the pictures menu.

The soft keys open the game menu.
