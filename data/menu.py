"""Writes /moregames, the rows of the "more games" menu as text, one row a line."""
from common import Out

ROWS = ["More games coming soon"]

if __name__ == "__main__":
    Out().raw("".join(row + "\n" for row in ROWS).encode("ascii")).save("moregames")
