/*
 * Plays gomoku on a 15x15 board, where the user's stones are 1 and the computer's are 2. A tap is
 * snapped to the nearest intersection and checked for five in a row. Then aiMove schedules best,
 * which rates the empty cells near existing stones using score for both sides. Results and prompts
 * go out through the OnEnd listener. over and aiThinking reject taps after a game ends and while a
 * reply is pending.
 */
package com.obtanex.toolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/** 五子棋：AI 走棋，自研评估（连五/活四/冲四/活三/活二）。 */
public class GomokuView extends View {
    private static final int N = 15;
    private int[][] board = new int[N][N]; // 0=空 1=你 2=AI
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float cell, off;
    private boolean over = false;
    private boolean aiThinking = false;
    private OnEnd onEnd;

    public interface OnEnd { void onEnd(String msg); }
    public void setOnEnd(OnEnd l) { onEnd = l; }

    public GomokuView(Context c) { super(c); }
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override protected void onDraw(Canvas cv) {
        int w = getWidth(), h = getHeight();
        // The cell size leaves room for one extra cell, which makes off equal to cell. For an
        // 800-px square, cell is 50 and the grid spans 50 to 750.
        cell = Math.min(w, h) / (float)(N + 1);
        off = (Math.min(w, h) - cell * (N - 1)) / 2f;
        // board wood color
        paint.setColor(0xFFE8D9B5); cv.drawRoundRect(0, 0, w, h, dp(8), dp(8), paint);
        // grid
        paint.setColor(0xFF6B5B3E); paint.setStrokeWidth(dp(0.8f));
        for (int i = 0; i < N; i++) {
            float x = off + i * cell, y = off + i * cell;
            cv.drawLine(off, y, off + cell * (N - 1), y, paint);
            cv.drawLine(x, off, x, off + cell * (N - 1), paint);
        }
        // star points
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF6B5B3E);
        cv.drawCircle(off + cell * 7, off + cell * 7, dp(3), paint);
        // pieces
        for (int r = 0; r < N; r++) for (int c = 0; c < N; c++) {
            if (board[r][c] == 0) continue;
            float x = off + c * cell, y = off + r * cell;
            paint.setColor(board[r][c] == 1 ? 0xFF14181F : 0xFFF2F5FA);
            cv.drawCircle(x, y, cell * 0.42f, paint);
            if (board[r][c] == 1) { paint.setColor(0xFF00AEFF); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1.2f)); cv.drawCircle(x, y, cell * 0.42f, paint); paint.setStyle(Paint.Style.FILL); }
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() != MotionEvent.ACTION_DOWN) return true;
        if (over || aiThinking) return true;
        // Rounding picks the nearest line. With cell and off both 50, a tap at x = 130 gives
        // round(1.6) = 2, which is the third column.
        int col = Math.round((e.getX() - off) / cell);
        int row = Math.round((e.getY() - off) / cell);
        if (row < 0 || col < 0 || row >= N || col >= N || board[row][col] != 0) return true;
        board[row][col] = 1; invalidate();
        if (win(row, col, 1)) { over = true; if (onEnd != null) onEnd.onEnd("你赢了"); return true; }
        aiMove();
        return true;
    }

    public void reset() { board = new int[N][N]; over = false; invalidate();
        if (onEnd != null) onEnd.onEnd("你先走，黑棋是你"); }

    private void aiMove() {
        aiThinking = true;
        // The reply runs 220 ms later on the view's thread, so the user's stone is drawn first.
        // aiThinking blocks taps until then.
        postDelayed(new Runnable() { public void run() {
            int[] m = best();
            if (m != null) {
                board[m[0]][m[1]] = 2; invalidate();
                if (win(m[0], m[1], 2)) { over = true; if (onEnd != null) onEnd.onEnd("AI 赢了，再来一局？"); aiThinking=false; return; }
            }
            aiThinking = false;
            // A draw is checked only here. If the user fills the last cell without winning, best
            // finds no move, returns null, and this check ends the game.
            if (!hasEmpty()) { over = true; if (onEnd != null) onEnd.onEnd("平局"); }
        }}, 220);
    }

    private boolean hasEmpty() { for (int r=0;r<N;r++) for (int c=0;c<N;c++) if (board[r][c]==0) return true; return false; }

    private boolean win(int r, int c, int p) {
        int[][] dirs = {{0,1},{1,0},{1,1},{1,-1}};
        for (int[] d : dirs) {
            // cnt starts at 1 for the stone just placed and adds matching stones in both
            // directions, so a line longer than five also counts as a win.
            int cnt = 1;
            for (int s : new int[]{-1,1}) { int rr=r+d[0]*s, cc=c+d[1]*s;
                while (rr>=0&&cc>=0&&rr<N&&cc<N&&board[rr][cc]==p) { cnt++; rr+=d[0]*s; cc+=d[1]*s; }
            }
            if (cnt >= 5) return true;
        }
        return false;
    }

    // pick best move using heuristic scoring
    private int[] best() {
        // opening: center
        boolean any = false; for (int r=0;r<N;r++) for (int c=0;c<N;c++) if (board[r][c]!=0) any=true;
        if (!any) return new int[]{7,7};
        int best = -1; int[] pick = null;
        for (int r = 0; r < N; r++) for (int c = 0; c < N; c++) {
            if (board[r][c] != 0) continue;
            if (!near(r,c,2)) continue; // no stone within 2 cells
            // Attack is weighted 11 and blocking 10, so the computer's own five (1,100,000)
            // outranks blocking the user's five (1,000,000). The random 0 to 2 only breaks
            // near-ties.
            int s = score(r, c, 2) * 11 + score(r, c, 1) * 10 + (int)(Math.random()*3);
            if (s > best) { best = s; pick = new int[]{r,c}; }
        }
        return pick;
    }

    private boolean near(int r, int c, int d) {
        for (int rr = Math.max(0,r-d); rr <= Math.min(N-1,r+d); rr++)
        for (int cc = Math.max(0,c-d); cc <= Math.min(N-1,c+d); cc++)
            if (board[rr][cc]!=0) return true;
        return false;
    }

    // score a move for player p (2=AI offensive, 1=hypothetical for block)
    private int score(int r, int c, int p) {
        int total = 0;
        int[][] dirs = {{0,1},{1,0},{1,1},{1,-1}};
        for (int[] d : dirs) {
            // cnt counts the hypothetical stone plus the contiguous stones of p on each side. open
            // counts how many of the two cells just past those runs are on the board and empty.
            int cnt = 1, open = 0;
            for (int s : new int[]{-1,1}) {
                int rr = r+d[0]*s, cc = c+d[1]*s;
                while (rr>=0&&cc>=0&&rr<N&&cc<N&&board[rr][cc]==p) { cnt++; rr+=d[0]*s; cc+=d[1]*s; }
                if (rr>=0&&cc>=0&&rr<N&&cc<N&&board[rr][cc]==0) open++;
            }
            // For example, three stones in a row with the candidate beside them and empty cells at
            // both ends gives cnt 4 and open 2, scoring 10000. Any shape closed at both ends
            // scores 0 unless it makes five.
            if (cnt >= 5) total += 100000;
            else if (cnt == 4 && open >= 1) total += 10000;
            else if (cnt == 3 && open == 2) total += 1000;
            else if (cnt == 3 && open == 1) total += 120;
            else if (cnt == 2 && open == 2) total += 90;
            else if (cnt == 2 && open == 1) total += 12;
            else if (cnt == 1 && open == 2) total += 6;
        }
        return total;
    }
}
